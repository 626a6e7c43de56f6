package join.condi.audios;

/**
 * Divider row between sections.
 */
public class ShadowObject {
}
