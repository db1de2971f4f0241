package com.ads.sdk.supplemental.experiment;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one experiment's definition. The constructor keeps all its arguments or none of them.
 */
class Experiment {

    protected String name = "";
    protected String version = "0";
    protected String timestamp = "0";
    protected List<String> offCodeVersions = new ArrayList<>();
    protected List<String> variants = new ArrayList<>();
    protected String expOnFlag = "";

    protected Experiment(String _name, String _version, String _timestamp, List<String> _offCodeVersions, List<String> _variants, String _expOnFlag) {

        // If any check fails, every field keeps its default. For example, a single variant
        // ["control"] leaves name "" and version "0". A null argument throws NullPointerException
        // here.
        if (_name.isEmpty() || _version.isEmpty() || _timestamp.isEmpty() || _variants.size() < 2) {
            return;
        }
        name = _name;
        version = _version;
        timestamp = _timestamp;
        // The caller's list objects are stored directly, so later changes to them show here.
        offCodeVersions = _offCodeVersions;
        variants = _variants;
        expOnFlag = _expOnFlag;

    }
}
