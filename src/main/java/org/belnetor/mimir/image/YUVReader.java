/*
 * Converts each pixel of a 3D image array in place, treating channels 0, 1 and 2 as red, green and
 * blue. Channel 0 becomes luma Y, and channels 1 and 2 become U and V, the scaled blue and red
 * differences from Y. The 1D path is refused, and every constructor passes straight to RawReader.
 */
package org.belnetor.mimir.image;

import org.belnetor.mimir.deepnet.network.ImageNetworkMetadata;

public class YUVReader extends RawReader {

	private static final long serialVersionUID = 1L;
	
	@Override
	protected double[][][] preprocess(double[][][] imgArray) {
		
		for(int r=0; r < imgArray.length; ++r) {
			for(int c = 0; c < imgArray[0].length; ++c) {
				// Red and blue are saved first because slots 0 and 2 are overwritten. Y must be
				// written before U and V, which read it back from slot 0.
				double red = imgArray[r][c][0];
				double green = imgArray[r][c][1];
				double blue = imgArray[r][c][2];

				imgArray[r][c][0] = 0.299 * red + 0.587 * green + 0.114 * blue;   // Y
				imgArray[r][c][1] = 0.492 * (blue - imgArray[r][c][0]); 		   // U
				imgArray[r][c][2] = 0.877 * (red  - imgArray[r][c][0]); 		   // V
			}
		}
		return imgArray;
	}

	@Override
	protected float[] preprocess(float[] imgArray) {
		throw new UnsupportedOperationException("Cannot read to 1D array");
	}


	
	public YUVReader() {
		super();
	}
	
	public YUVReader(int size) {
		super(size);
	}

	public YUVReader(int[] size) {
		super(size);
	}

	public YUVReader(ImageNetworkMetadata metadata) {
		super(metadata);
	}

}
