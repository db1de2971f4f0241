/*
 * Holds one user's state for one experiment: the experiment definition, chosen variant, hash
 * bucket and per-variant bucket lists. parseToString writes it as a single record for the saved
 * file.
 */
package com.ads.sdk.supplemental.experiment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UserExperiment {

    protected Experiment experiment = null;
    protected String chosenVariant = "";
    protected String hashValue = "";
    protected HashMap<Integer, List<Integer>> distributions = new HashMap<>();

    /**
     * With a null experiment every field keeps its default; otherwise the given map is stored as
     * is, not copied.
     */
    protected UserExperiment(Experiment experiment, String chosenVariant, String hashValue, HashMap<Integer, List<Integer>> distributions) {
        if(experiment == null) return;
        this.experiment = experiment;
        this.chosenVariant = chosenVariant;
        this.hashValue = hashValue;
        this.distributions = distributions;
    }

    /**
     * Writes name:version:timestamp:offVersions:variants:chosen:hash:distributions:onFlag, with
     * '_' joining list items and '^' joining entries such as "0=0_1^1=2". This is the layout that
     * ExperimentManager.loadData splits.
     */
    public String parseToString(){

        String offCodeVersions = String.join("_", experiment.offCodeVersions);
        String variants = String.join("_", experiment.variants);

        StringBuilder distributionsStr = new StringBuilder();
        for(Map.Entry<Integer, List<Integer>> entry : distributions.entrySet()){
            if(distributionsStr.length() > 0){
                distributionsStr.append("^");
            }
            distributionsStr.append(entry.getKey()).append("=");
            StringBuilder temp = new StringBuilder();
            for(Integer x : entry.getValue()){
                if(temp.length() > 0){
                    temp.append("_");
                }
                temp.append(x);
            }
            distributionsStr.append(temp);
        }

        return experiment.name + ":" + experiment.version + ":" + experiment.timestamp + ":" + offCodeVersions + ":" + variants + ":" + chosenVariant + ":" + hashValue + ":" + distributionsStr + ":" + experiment.expOnFlag;
    }

}
