/*
 * Removes one frequency band from a signal, using an order-4 Chebyshev band-stop filter built on
 * each call for the given sampling rate.
 */
package io.renreto.common.core.fft

import com.github.psambit9791.jdsp.filter.Chebyshev

class FFT() {
    fun filter(data: DoubleArray, samplingRate: Double, frequencyInterval: Pair<Double, Double>): DoubleArray {
        val chebyshev = Chebyshev(samplingRate, 1.0, 1);
        return chebyshev.bandStopFilter(data, 4, frequencyInterval.first, frequencyInterval.second)
    }
}
