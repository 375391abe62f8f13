package com.gu.option;

// Stand-in for com.gu:option (not served here): what Option.foreach runs on a present value.
public interface UnitFunction<T> {
    void apply(T value);
}
