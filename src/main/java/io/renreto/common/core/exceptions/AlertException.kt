/*
 * An exception that must be built with a message, which it passes to Exception.
 */
package io.renreto.common.core.exceptions

class AlertException(override val message: String): Exception(message)
