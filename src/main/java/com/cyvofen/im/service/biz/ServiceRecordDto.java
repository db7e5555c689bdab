package com.cyvofen.im.service.biz;

import lombok.Data;

/**
 * The record of one finished consultation with its score, posted to the server.
 */
@Data
public class ServiceRecordDto {
    private String clinicId;
    private String patientId;
    private float score;
    private String serverId;
    private long startTimestamp;
    private long endTimestamp;
}
