package app.insider.push;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The slides of an interactive push. Serializable, as it travels in an Intent.
 */
public class InteractivePush implements Serializable {
    /** One map per slide: its image_url and its deep links. */
    public ArrayList<ConcurrentHashMap<String, String>> slides;
    /** 2 shows the slides side by side; any other type is a carousel. */
    public int type;
    /** The campaign's details; never null. */
    public HashMap<String, String> details = new HashMap<>();

    /**
     * The list is kept as given, so later changes to it show through. type stays 0, which is a
     * carousel.
     */
    public InteractivePush(ArrayList<ConcurrentHashMap<String, String>> slides) {
        this.slides = slides;
    }
}
