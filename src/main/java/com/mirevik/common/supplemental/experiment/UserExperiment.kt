/*
 * Pairs an Experiment with the variant a user got, a hash value and per-layer variant lists, and
 * turns them into one colon-separated string. The constructor copies the distributions into a new
 * mutable map, while the experiment itself is kept as the same reference.
 */
package com.mirevik.common.supplemental.experiment

import java.util.LinkedHashMap

/**
 * Result of assigning a user to an experiment.
 * Holds the chosen variant + layer distributions.
 */
class UserExperiment(
        experiment: Experiment,
        chosenVariant: String,
        hashValue: String,
        distributions: Map<Int, List<Int>>
) {
    var experiment: Experiment  = experiment
    var chosenVariant = ""
    var hashValue = ""
    var distributions: MutableMap<Int, List<Int>> = LinkedHashMap()



    init {
        this.chosenVariant = chosenVariant
        this.hashValue = hashValue
        this.distributions = distributions.toMutableMap()
    }

    /**
     * Serialize:
     *   name:version:timestamp:offCodeVersions:variants:chosenVariant:hash:dists:expOnFlag
     *
     * @return serialized string
     */
    internal fun parseToString(): String {
        val offVersionsStr = experiment.offCodeVersions.joinToString("_")

        val variantsStr = experiment.variants.joinToString("_")

        val distributionsStr = StringBuilder()
        // Layers are joined with "^" and each layer's variants with "_", in map order; for example
        // {1=[0,2], 3=[1]} gives "1=0_2^3=1", and an empty map gives an empty field.
        for ((layerId, variants) in distributions) {
            if (distributionsStr.isNotEmpty()) {
                distributionsStr.append("^")
            }
            distributionsStr.append(layerId).append("=")

            val variantsStrBuilder = StringBuilder()
            for (variantVariant in variants) {
                if (variantsStrBuilder.isNotEmpty()) {
                    variantsStrBuilder.append("_")
                }
                variantsStrBuilder.append(variantVariant)
            }
            distributionsStr.append(variantsStrBuilder.toString())
        }

        // Experiment fields are read at call time, so changes made to the Experiment after
        // construction show up here; empty lists still leave their field between colons, keeping
        // nine fields.
        return (experiment.name +
                ":" + experiment.version +
                ":" + experiment.timestamp +
                ":" + offVersionsStr +
                ":" + variantsStr +
                ":" + chosenVariant +
                ":" + hashValue +
                ":" + distributionsStr +
                ":" + experiment.expOnFlag)
    }
}
