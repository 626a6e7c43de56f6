/*
 * Data for a heading row: a single title string set by the constructor.
 */
package join.condi.audios;

/**
 * Section heading row.
 */
public class TitleObject {
    public String title;

    public TitleObject(String title) {
        this.title = title;
    }
}
