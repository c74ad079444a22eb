package com.zenranex.app.export

/** What a section shows: a tracked metric, the treatment stream, or the medication stream. */
enum class SectionKind { METRIC, TREATMENTS, MEDICATIONS }
