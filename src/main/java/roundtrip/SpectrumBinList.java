package roundtrip;

import java.util.ArrayList;

/**
 * The bins of one spectrum, in order of frequency.
 */
class SpectrumBinList {

	private ArrayList<SpectrumBin> bins = new ArrayList<SpectrumBin>();

	/**
	 * @param bin the bin to append
	 */
	public void addSpectrumBin(SpectrumBin bin) {
		bins.add(bin);
	}

	/**
	 * @param i index of the bin
	 * @return the bin
	 */
	public SpectrumBin getBinByIndex(int i) {
		return bins.get(i);
	}

	/**
	 * @return number of bins
	 */
	public int getSize() {
		return bins.size();
	}
}
