/*
 * Declares an empty public class with no fields or methods.
 */
package join.condi.audios;

public class AdsClass {
}
