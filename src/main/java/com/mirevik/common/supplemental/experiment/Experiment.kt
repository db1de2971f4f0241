package com.mirevik.common.supplemental.experiment

/**
 * Represents one experiment.
 *
 * offCodeVersions = code versions listed for the experiment
 * variants        = experiment variants in order
 *
 * If any of name, version or timestamp is empty, or fewer than two variants are given,
 * the experiment keeps its default (empty) values.
 */
class Experiment(
        name: String,
        version: String,
        timestamp: String,
        offCodeVersions: List<String>,
        variants: List<String>,
        expOnFlag: String
) {

    var name: String = ""
    var version: String = "0"
    var timestamp: String = "0"
    var offCodeVersions: List<String> = ArrayList()
    var variants: List<String> = ArrayList()
    var expOnFlag: String = ""


    init {
        // Only name, version, timestamp and the variant count are checked, so empty
        // offCodeVersions or an empty expOnFlag are still accepted. If any check fails, every
        // field keeps its default, even the arguments that were valid.
        if (name.isNotEmpty() && version.isNotEmpty() && timestamp.isNotEmpty() && variants.size >= 2) {
            this.name = name
            this.version = version
            this.timestamp = timestamp
            // Both lists are copied, so later changes to the caller's lists do not reach this
            // experiment.
            this.offCodeVersions = offCodeVersions.toMutableList()
            this.variants = variants.toMutableList()
            this.expOnFlag = expOnFlag
        }
    }
}
