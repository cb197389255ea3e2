package at.ixdavan.bauinf.i14y;

/**
 * What is known about a picture besides its image data.
 */
public class PictureMetadata {
}
