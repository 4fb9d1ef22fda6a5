/*
 * Marker interface implemented by the sine, square and constant parameter classes.
 */
package io.renreto.common.core.service

interface StimulationParams
