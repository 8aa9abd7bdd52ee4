package com.daldeno.ecmlink.device.ecmlink;

/**
 * Internal class that holds a parsed downstream packet.
 */
class StreamQueueEntry {
    long receiveTimeMillis;
    /**
     * Buffer is allocated once per entry and reused; payloadLength, not the array length, marks
     * the valid data.
     */
    int[] payloadData = new int[16384];
    int payloadLength = 0;

    void setContents(ECMLinkCommand cmd, long packetTimeMillis) {
        receiveTimeMillis = packetTimeMillis;
        // The copied byte count becomes the valid length, so stale data beyond it is ignored.
        payloadLength = cmd.copyPayloadBytes(payloadData);
    }
}
