// Stand-in for the media engine's AgoraCameraAccessException (io.galtalio.media.video): the
// camera could not be opened.
package io.galtalio.media.video;

public class AgoraCameraAccessException extends Exception {
}
