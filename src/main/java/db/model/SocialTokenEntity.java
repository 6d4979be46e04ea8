package db.model;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBDocument;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTypeConverted;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTypeConverter;

import db.DynamoDbManager;

import org.joda.time.LocalDateTime;

/**
 * What the token tables of the social networks hold, keyed by the network's account id.
 * Marked as a document so that the mapper reads these getters in the table classes that extend it.
 */
@DynamoDBDocument
public abstract class SocialTokenEntity {
    private String accountId;
    private String accessToken;
    private LocalDateTime expireTime;
    private LocalDateTime refreshTime;

    /**
     * Stores the new access token, expire time and refresh time on the row of that account id.
     */
    protected static void saveToken(SocialTokenEntity entity, String accountId, String accessToken,
                                        LocalDateTime expireTime, LocalDateTime refreshTime) {
        entity.setAccountId(accountId);
        entity.setAccessToken(accessToken);
        entity.setExpireTime(expireTime);
        entity.setRefreshTime(refreshTime);
        DynamoDbManager.mapper().save(entity);
    }

    @DynamoDBHashKey
    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    @DynamoDBAttribute
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @DynamoDBTypeConverted(converter = LocalDateTimeConverter.class)
    public LocalDateTime getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(LocalDateTime expireTime) {
        this.expireTime = expireTime;
    }

    @DynamoDBTypeConverted(converter = LocalDateTimeConverter.class)
    public LocalDateTime getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(LocalDateTime refreshTime) {
        this.refreshTime = refreshTime;
    }

    /**
     * Stores a time as its ISO text, which reads back equal.
     */
    public static class LocalDateTimeConverter implements DynamoDBTypeConverter<String, LocalDateTime> {
        @Override
        public String convert(LocalDateTime time) {
            return time.toString();
        }

        @Override
        public LocalDateTime unconvert(String time) {
            return LocalDateTime.parse(time);
        }
    }
}
