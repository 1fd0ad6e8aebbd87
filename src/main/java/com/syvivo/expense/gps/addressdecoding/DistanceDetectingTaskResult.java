/*
 * Holds either a distance in kilometres or the Throwable that replaced it. Success means only that
 * the error is null, and toString adds a " km" suffix. A failed result still reports 0.0 from
 * getDistance.
 */
package com.syvivo.expense.gps.addressdecoding;

public class DistanceDetectingTaskResult {

    private double distance;
    private Throwable error;

    public DistanceDetectingTaskResult(double distance) {
        this.distance = distance;
    }

    public DistanceDetectingTaskResult(Throwable error) {
        this.error = error;
    }

    public double getDistance() {
        return distance;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Throwable getError() {
        return error;
    }

    public String toString() {
        return new StringBuilder("DistanceDetectingTaskResult {").append((isSuccess()) ? (distance + " km") : error).append('}').toString();
    }

}
