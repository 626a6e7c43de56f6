/*
 * Data for a list row that carries only an int id, set by the constructor.
 */
package join.condi.audios;

/**
 * "Show more" row; id is the ListPage list it opens (1 popular, 2 recommendations, 3 news feed).
 */
public class MoreObject {
    public int id;

    public MoreObject(int id) {
        this.id = id;
    }
}
