// Stand-in for the IronSource (LevelPlay) SDK (not the vendor's code): the placement a reward or
// click comes from. The code reads nothing from it.
package com.ironsource.mediationsdk.model;

public class Placement {
}
