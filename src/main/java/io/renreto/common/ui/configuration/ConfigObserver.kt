/*
 * Broadcasts each new Config to keyed subscribers held in a shared companion map, and keeps the
 * latest one in lastConfig.
 */
package io.renreto.common.ui.configuration

import io.renreto.common.core.service.Config

class ConfigObserver {
    interface Subscriber {
        operator fun invoke(config: Config)
    }

    companion object {
        var lastConfig: Config? = null

        private val subscribers: HashMap<String, Subscriber> = hashMapOf()
        fun subscribe(key: String, subscriber: Subscriber) {
            subscribers[key] = subscriber
        }

        fun notify(config: Config) {
            // Set before the callbacks run, so a subscriber reading lastConfig sees this config.
            lastConfig = config
            subscribers.forEach { (_, subscriber) ->
                subscriber(config)
            }
        }
    }
}
