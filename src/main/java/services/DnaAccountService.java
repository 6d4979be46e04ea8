/*
 * Unlinks one social network from a Dna profile. It loads the profile, clears the Facebook or
 * Vkontakte account id and saves the result, and it fails when no profile has that id.
 */
package services;

import constants.SocialNetworks;

import db.DynamoDbManager;
import db.model.DnaUserProfileEntity;

import exceptions.EntityNotFoundException;

import identity.Token;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DnaAccountService {
    private static final Logger logger = LoggerFactory.getLogger(DnaAccountService.class);

    /**
     * Clears the profile's account id of that network, saves and returns the profile.
     */
    public static DnaUserProfileEntity disableNetwork(final String dnaAccountId, final SocialNetworks network, final Token token) throws EntityNotFoundException {
        logger.info("disableNetwork : network : " + network.name());

        DnaUserProfileEntity dnaUserProfileEntity = DnaUserProfileEntity.fetchById(dnaAccountId, token);

        // The exception carries the caller's Level1 id from the token, not the Dna id that was
        // missing.
        if (dnaUserProfileEntity == null)
            throw new EntityNotFoundException("Error : disableNetwork : DnaUserProfileEntity does not exist", token.getAccountId());

        if (network == SocialNetworks.Facebook)
            dnaUserProfileEntity.setFbAccountId(null);
        else if (network == SocialNetworks.Vkontakte)
            dnaUserProfileEntity.setVkAccountId(null);
        else
            throw new IllegalArgumentException("Error : disableNetwork : There is no such network : " + network.name());

        // Saving a null attribute removes it from the stored row, as the token update test shows,
        // so the network id is gone afterwards.
        DynamoDbManager.mapper().save(dnaUserProfileEntity);

        return dnaUserProfileEntity;
    }
}
