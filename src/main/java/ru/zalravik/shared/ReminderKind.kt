/*
 * Kinds of reminder that Reminders.forPet builds; shouldNotifyToday picks a lead per kind.
 */
package ru.zalravik.shared

/**
 * Reordering entries changes ordinal, which shifts every Reminder.notificationId.
 */
enum class ReminderKind { VACCINATION_DUE, ANTIPARASITIC_DUE, PRE_VACCINATION_ANTIPARASITIC }
