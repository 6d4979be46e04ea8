/*
 * Builds one shared DynamoDB client and mapper when the class loads, and every entity class goes
 * through that mapper. createTables derives each table's schema from an entity's annotations, adds
 * fixed throughput and full index projections, and blocks until the table can be used. The example
 * and the tests call it before any entity call against a fresh database.
 */
package db;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.Projection;
import com.amazonaws.services.dynamodbv2.model.ProjectionType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.util.TableUtils;

import db.model.DnaUserProfileEntity;
import db.model.Level1AccountEntity;
import db.model.SocialFriendsEntity;
import db.model.StandartEventEntity;
import db.model.fb.FacebookTokenEntity;
import db.model.vk.VkontakteTokenEntity;

/**
 * The DynamoDB client and mapper, from the settings: DYNAMODB_ENDPOINT, when set, with AWS_REGION,
 * and the default chain for the credentials.
 */
public class DynamoDbManager {
    /**
     * Static fields start in text order, so the client must stay above the mapper that wraps it.
     */
    private static final AmazonDynamoDB client = buildClient();
    private static final DynamoDBMapper mapper = new DynamoDBMapper(client);

    private static AmazonDynamoDB buildClient() {
        AmazonDynamoDBClientBuilder builder = AmazonDynamoDBClientBuilder.standard();
        String endpoint = System.getenv("DYNAMODB_ENDPOINT");
        // An unset or empty DYNAMODB_ENDPOINT leaves the builder on its default endpoint
        // resolution.
        if (endpoint != null && !endpoint.isEmpty())
            builder.setEndpointConfiguration(new EndpointConfiguration(endpoint, System.getenv("AWS_REGION")));
        return builder.build();
    }

    public static DynamoDBMapper mapper() {
        return mapper;
    }

    /**
     * The schema: creates each entity's table when it is missing and waits until it is active.
     */
    public static void createTables() throws InterruptedException {
        Class<?>[] entities = {Level1AccountEntity.class, DnaUserProfileEntity.class, FacebookTokenEntity.class,
                VkontakteTokenEntity.class, SocialFriendsEntity.class, StandartEventEntity.class};
        for (Class<?> entity : entities) {
            // The generated request carries no throughput, so 5 read and 5 write units are set
            // here for each table.
            CreateTableRequest request = mapper.generateCreateTableRequest(entity)
                    .withProvisionedThroughput(new ProvisionedThroughput(5L, 5L));
            // Only entities with a local secondary index, such as the name index of SocialFriends,
            // enter this branch; projecting all attributes lets index queries return whole rows,
            // including invited.
            if (request.getLocalSecondaryIndexes() != null)
                for (LocalSecondaryIndex index : request.getLocalSecondaryIndexes())
                    index.setProjection(new Projection().withProjectionType(ProjectionType.ALL));
            // An existing table is left as it is, so reruns do not fail here; the wait polls every
            // 200 ms and gives up after 60 s.
            TableUtils.createTableIfNotExists(client, request);
            TableUtils.waitUntilActive(client, request.getTableName(), 60000, 200);
        }
    }
}
