package brisanex.streamclipz;

// A downloaded clip as the history keeps it; InClipActivity saves a list of these with Gson.
public class HistoryItem {
    /**
     * These names are the JSON keys Gson writes, so renaming one loses the saved history.
     */
    String title, screenshot, link;

    public HistoryItem(String title, String screenshot, String link) {
        this.title = title;
        this.screenshot = screenshot;
        this.link = link;
    }
}
