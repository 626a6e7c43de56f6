/*
 * Data for one list row that wraps a list of NewObject cards, kept as given.
 */
package join.condi.audios;

import java.util.ArrayList;

/**
 * Row holding the horizontal strip of new-release cards.
 */
public class NewBlock {
    public ArrayList<NewObject> list;

    public NewBlock(ArrayList<NewObject> list) {
        this.list = list;
    }
}
