/*
 * Callback that hands the clicked Job to its listener.
 */
package com.bralanex.driverapp.inteface;

import com.bralanex.driverapp.pojo.Job;

public interface Expandable_click {
     public void onclick(Job job);
}
