/*
 * Stand-in for the ZBar library: net.sourceforge.zbar.Symbol, only the QR code symbology constant.
 */
package net.sourceforge.zbar;

public class Symbol {
	public static final int QRCODE = 64;
}
