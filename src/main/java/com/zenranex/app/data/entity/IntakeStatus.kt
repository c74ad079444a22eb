/*
 * Defines two outcome values, TAKEN and SKIPPED, carrying no data.
 */
package com.zenranex.app.data.entity

enum class IntakeStatus { TAKEN, SKIPPED }
