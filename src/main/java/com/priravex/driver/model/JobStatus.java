/*
 * Fixed set of job states, each pairing the integer code exchanged with the server with a readable
 * description. updateServer sends getCode, and fromCode maps a received integer back to a
 * constant.
 */
package com.priravex.driver.model;

/**
 * Job status update to server
 */
public enum JobStatus {
    NO_ORDER(-1, "No order placed"),
    NEW(0, "New"),
    ASSIGNED(1, "Assigned"),
    ACCEPTED(2, "Driver accepted"),
    REJECTED(3, "Driver rejected"),
    EXPIRED(4, "Job expired"),
    CANCELLED(5, "Passenger cancelled the order"),
    STARTED(6, "Driver on way"),
    PICKUP(7, "Driver arrived for pickup"),
    NO_SHOW(8, "Passenger no show"),
    ONBOARD(9, "Passenger on board"),
    ARRIVED(10, "Passenger arrived destination"),
    DRIVER_CANCEL(11, "Driver cancelled the job"),
    ORDER_STUCK(12, "Order stuck, forced to stop"),
    REMATCHING_DRIVER(14, "Driver changes of heart, re-matching driver"),
    PASSENGER_PICKEDUP(15, "Passenger picked up");

    private final int code;
    private final String desc;

    JobStatus(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return this.code;
    }

    public String getDesc() {
        return this.desc;
    }

    /**
     * Linear scan over all constants. A code with no constant, such as 13 or 99, maps to NO_ORDER,
     * the same result as -1.
     */
    public static JobStatus fromCode(int inCode) {
        for (JobStatus statusCode : JobStatus.values()) {
            if (statusCode.code == inCode) {
                return statusCode;
            }
        }
        return JobStatus.NO_ORDER;
    }
}
