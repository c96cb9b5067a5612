/*
 * Wraps a camera frame as a ZXing luminance source so the QR decoder can binarize it. The first
 * width*height bytes are read as one luminance byte per pixel, row by row. Rotation is supported
 * and cropping is not.
 */
package com.mitato.luremangione;

import com.google.zxing.LuminanceSource;

import java.util.Arrays;

public class ScanLuminanceSource extends LuminanceSource {
    private byte[] data;
    private int width;
    private int height;

    public ScanLuminanceSource(byte[] data, int width, int height){
        super(width, height);

        this.data = data;
        this.width = width;
        this.height = height;
    }

    public byte[] getInvertedData(){
        byte[] invertedData = new byte[this.width * this.height];
        for (int i = 0; i < this.width * this.height; i++) {
            invertedData[i] = ((byte)(255 - (this.data[i] & 0xFF)));
        }
        return invertedData;
    }

    public byte[] getLuminanceData(){
        int size = this.width * this.height;
        byte[] result = this.data;
        // A longer buffer is trimmed to its first width*height bytes.
        if(result.length != size){
            result = Arrays.copyOfRange(result, 0, size);
        }
        return result;
    }

    public byte[] getMatrix(){
        return this.data;
    }

    public byte[] getRow(int y, byte[] row)
    {
        if ((y < 0) || (y >= this.height)) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }

        if ((row == null) || (row.length < this.width)) {
            row = new byte[this.width];
        }
        int offset = y * this.width;
        System.arraycopy(this.data, offset, row, 0, this.width);
        return row;
    }

    public LuminanceSource rotateCounterClockwise() {
        byte[] newdata = new byte[this.width*this.height];
        for (int y=0; y<this.height; y++){
            for(int x=0; x<this.width; x++){
                // New row x takes original column width-1-x from top to bottom. For a 3x2 image,
                // new row 0 is original column 2, a counter-clockwise turn that gives a 2x3 image.
                newdata[x * this.height + y] = this.data[(y + 1) * this.width - 1 - x];
            }
        }
        return new ScanLuminanceSource(newdata, this.height, this.width);
    }

    public boolean isCropSupported()
    {
        return false;
    }

    public boolean isRotateSupported()
    {
        return true;
    }
}
