/*
 * A server reply holding a single text field, read with getText.
 */
package app.welvinor.com.welvinor24.net.model;

public class TextModel {
    private String text;

    public String getText() {
        return text;
    }
}
