package brisanex.streamclipz;

// A bug report as MainActivity writes it to the database under /Bug/<key>.
public class Bug {
    /**
     * The only field, so the database stores the report as {"text": ...}.
     */
    public String text;

    public Bug(String text) {
        this.text = text;
    }
}
