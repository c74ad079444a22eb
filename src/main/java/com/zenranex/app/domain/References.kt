package com.zenranex.app.domain

import ru.zalravik.shared.References

/**
 * The shared [References] instance, exposed on the app side. A getter, so every read returns the
 * same shared instance.
 */
val references: References get() = References
