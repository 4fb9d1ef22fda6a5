/*
 * Builds a bank of triangular filters over FFT bins. Edge frequencies start linear (lowFreq plus
 * multiples of linc) and then grow geometrically by logsc from the last linear edge. Triangle i
 * spans edges i, i+1 and i+2 and is scaled to unit area. initializeFilterBank must run before
 * getFilterBank returns anything but null.
 */
package com.github.quavobex.jdsp.speech;

public class MFCC {

    private float lowFreq;
    private float linc;
    private float logsc;
    private int linFilterCount;
    private int logFilterCount;
    private int totalFilterCount;
    private double[] frequencies;
    private double[][] filterBank;

    public MFCC(){
        lowFreq = 133.33f;
        linc = 200/3f;
        logsc = 1.0711703f;
        linFilterCount = 13;
        logFilterCount = 27;
        totalFilterCount = linFilterCount + logFilterCount;
    }

    public MFCC(float lowFreq, float linc, float logsc, int linFilterCount, int logFilterCount){
        this.lowFreq = lowFreq;
        this.linc = linc;
        this.logsc = logsc;
        this.linFilterCount = linFilterCount;
        this.logFilterCount = logFilterCount;
        this.totalFilterCount = linFilterCount + logFilterCount;
    }

    public MFCC(int linFilterCount, int logFilterCount){
        lowFreq = 133.33f;
        linc = 200/3f;
        logsc = 1.0711703f;
        this.linFilterCount = linFilterCount;
        this.logFilterCount = logFilterCount;
        this.totalFilterCount = linFilterCount + logFilterCount;
    }

    public MFCC(float lowFreq, float linc, float logsc){
        this.lowFreq = lowFreq;
        this.linc = linc;
        this.logsc = logsc;
        linFilterCount = 13;
        logFilterCount = 27;
        totalFilterCount = linFilterCount + logFilterCount;
    }

    public void initializeFilterBank(int fs, int nfft)
    {
        // Each triangle needs a lower, centre and upper edge, and neighbours share edges, so n
        // filters need n + 2 edges.
        frequencies = new double[totalFilterCount + 2];

        for(int i=0; i < linFilterCount; i++){
            frequencies[i] = (lowFreq + i * linc);
        }

        for(int i=linFilterCount; i < frequencies.length; i++){
            // With the defaults, edge 12 is 133.33 + 12 * 66.67 ≈ 933.33. Edge 13 is 933.33 *
            // 1.0711703 ≈ 999.76, one ratio step above the last linear edge.
            frequencies[i] = frequencies[linFilterCount - 1] * Math.pow(logsc, (i-linFilterCount+1));
        }

        // Normalise each triangle to unit area: 2 / (upper edge - lower edge)
        double[] weights = new double[totalFilterCount];
        for (int i = 0; i < totalFilterCount; i++)
        {
            weights[i] = 2.0 / (frequencies[i + 2] - frequencies[i]);
        }

        filterBank = new double[totalFilterCount][nfft];
        float[] kFreq = new float[nfft];
        for (int k = 0; k < kFreq.length; k++)
        {
            // Bin k sits at k * fs / nfft Hz. For example, with fs 16000 and nfft 512, bins are
            // 31.25 Hz apart.
            kFreq[k] = ((float)(k * fs)) / nfft;
        }

        for (int i = 0; i < totalFilterCount; i++)
        {
            double start = frequencies[i];
            double middle = frequencies[i + 1];
            double end = frequencies[i + 2];

            // Bin indices bounding the rising and falling edges of the triangle
            int startBin = (int)(Math.floor(start * nfft / fs) + 1);
            double middleBin = middle * nfft / fs;
            int middleCeil = (int)(Math.ceil(middleBin) + 1);
            int middleFloor = (int)(Math.floor(middleBin) + 1);
            int endBin = (int)(Math.floor(end * nfft / fs) + 1);

            // slope of the rising edge of the filter
            double valAtMiddle = weights[i] / (middle - start);

            // Rising edge of the filter
            for (int k = startBin; k < middleCeil; k++)
            {
                filterBank[i][k] = (kFreq[k] - start) * valAtMiddle;
            }

            // Falling edge of the filter
            valAtMiddle = weights[i] / (end - middle);

            // If middleBin is 6.4, the rising loop writes up to bin 7 and this loop starts at bin
            // 7, so the falling edge overwrites it.
            for (int k = middleFloor; k < endBin; k++)
            {
                filterBank[i][k] = (end - kFreq[k]) * valAtMiddle;
            }
        }
    }

    /**
     * Returns the array itself, so changes made by callers alter the bank held here.
     */
    public double[][] getFilterBank(){
        return filterBank;
    }
}
