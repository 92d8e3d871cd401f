// Stand-in for the SMS service's SDK entry: the privacy-policy consent needs nothing here.
package com.mob;

public class MobSDK {

    public static void submitPolicyGrantResult(boolean granted) {
    }
}
