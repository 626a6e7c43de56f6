/*
 * Declares an empty class with no fields or methods.
 */
package join.condi.audios.downloader;

public class SystemDownloader {
}
