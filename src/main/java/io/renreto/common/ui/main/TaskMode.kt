/*
 * Names the two task modes, wifi and ble.
 */
package io.renreto.common.ui.main

enum class TaskMode {
    wifi, ble
}
