/*
 * Binds the shared social token row shape to the VkontakteToken table, keyed by the Vkontakte
 * account id of a profile.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

import db.DynamoDbManager;
import db.model.SocialTokenEntity;

import identity.Token;

import org.joda.time.LocalDateTime;

@DynamoDBTable(tableName = "VkontakteToken")
public class VkontakteTokenEntity extends SocialTokenEntity {

    /**
     * The token row of this Vkontakte account id, or null when there is none.
     */
    public static VkontakteTokenEntity fetchById(String accountId, Token token) {
        return DynamoDbManager.mapper().load(VkontakteTokenEntity.class, accountId);
    }

    public static void updateToken(String accountId, String accessToken, LocalDateTime expireTime, LocalDateTime refreshTime, Token token) {
        // Saving a fresh entity replaces every stored attribute, so a null time leaves none
        // stored.
        saveToken(new VkontakteTokenEntity(), accountId, accessToken, expireTime, refreshTime);
    }
}
