/*
 * Maps the StandartEvent table, where each event row of a Dna account is keyed by that account id
 * and a numeric index. The single query reads one page of an account's events from the highest
 * index down, resuming after a given index.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.DynamoDbManager;

import identity.Token;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An event of a Dna account, numbered by its index.
 */
@DynamoDBTable(tableName = "StandartEvent")
public class StandartEventEntity {
    private String dnaAccountId;
    /**
     * This is the range key; as a number attribute, index 10 sorts after 9.
     */
    private Long index;
    private String eventCode;

    /**
     * At most count events, highest index first, after the event of startFromIndex when it is given.
     */
    public static List<StandartEventEntity> findAllEventsSortedByIndexInDescOrder(String dnaAccountId, Long startFromIndex, int count, Token token) {
        StandartEventEntity hashKey = new StandartEventEntity();
        hashKey.setDnaAccountId(dnaAccountId);
        Map<String, AttributeValue> startKey = null;
        // The start key needs both keys, and the index is sent as a DynamoDB number so that it
        // compares numerically, not as text.
        if (startFromIndex != null) {
            startKey = new HashMap<String, AttributeValue>();
            startKey.put("dnaAccountId", new AttributeValue(dnaAccountId));
            startKey.put("index", new AttributeValue().withN(startFromIndex.toString()));
        }
        // Example: indexes 1, 2 and 3 with count 2 give 3, 2, and starting from 2 gives 1, as the
        // service test checks. Scanning forward would list the lowest index first.
        DynamoDBQueryExpression<StandartEventEntity> query = new DynamoDBQueryExpression<StandartEventEntity>()
                .withHashKeyValues(hashKey)
                .withScanIndexForward(false)
                .withExclusiveStartKey(startKey)
                .withLimit(count);
        return DynamoDbManager.mapper().queryPage(StandartEventEntity.class, query).getResults();
    }

    @DynamoDBHashKey
    public String getDnaAccountId() {
        return dnaAccountId;
    }

    public void setDnaAccountId(String dnaAccountId) {
        this.dnaAccountId = dnaAccountId;
    }

    @DynamoDBRangeKey
    public Long getIndex() {
        return index;
    }

    public void setIndex(Long index) {
        this.index = index;
    }

    @DynamoDBAttribute
    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }
}
