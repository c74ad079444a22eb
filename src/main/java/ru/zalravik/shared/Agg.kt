package ru.zalravik.shared

/** How values are aggregated: [AVG] the mean, [SUM] the total, [LAST] the latest value,
 *  [COUNT] the number of entries. */
enum class Agg { AVG, SUM, LAST, COUNT }
