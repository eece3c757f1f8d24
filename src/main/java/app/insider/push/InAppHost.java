package app.insider.push;

/**
 * What an InAppClickListener holds: the in-app its button belongs to (an InAppMessage).
 */
public interface InAppHost {
}
