package com.sydelio.domain.reports

/**
 * Time bucketing for reports.
 */
enum class ReportGrouping {
    /**
     * Declared finest to coarsest; reordering changes ordinal and compareTo results.
     */
    Day,
    Week,
    Month,
    Year,
}
