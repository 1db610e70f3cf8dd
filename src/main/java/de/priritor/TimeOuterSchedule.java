/*
 * Lets callers add, remove and list timeout entries and start the timer, whatever ordered
 * structure holds them.
 */
package de.priritor;

import java.util.List;

/** common interface for TimeOuterScheduleArrayList and TimeOuterScheduleTreeSet.
 */

interface TimeOuterSchedule {

    void addToSchedule(TimeOuterContainer c);

    void removeFromSchedule(TimeOuterContainer c);

    List<TimeOuterContainer> getList();

    int size();

    void init();

    String status();
}
