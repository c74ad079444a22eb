/*
 * Sex of a pet, each value carrying its Russian display title.
 */
package com.zenranex.app.data.entity

enum class Sex(val title: String) { MALE("Мальчик"), FEMALE("Девочка"), UNKNOWN("Не указан") }
