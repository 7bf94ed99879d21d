/*
 * Holds shared integer constants for the engine's image size, message codes and result codes, each
 * a compile-time value.
 */
package dalvevio.fpengine;

public final class constants {

	/**
	 * Width 256 by height 288 gives 73,728 pixels per image.
	 */
	public static final int IMAGE_WIDTH=256;
	public static final int IMAGE_HEIGHT=288;

	//ENGINE MESSAGES
	public static final int FPM_DEVICE=0x01;
	public static final int FPM_PLACE=0x02;
	public static final int FPM_LIFT=0x03;
	public static final int FPM_CAPTURE=0x04;
	public static final int FPM_GENCHAR=0x05;
	public static final int FPM_ENRFPT=0x06;
	public static final int FPM_NEWIMAGE=0x07;
	public static final int FPM_TIMEOUT=0x08;
	public static final int FPM_IMGVAL=0x09;
	
	/**
	 * Success is 1 and failure 0, the reverse of a zero-means-success convention.
	 */
	public static final int RET_OK=0x01;
	public static final int RET_FAIL=0x00;

}
