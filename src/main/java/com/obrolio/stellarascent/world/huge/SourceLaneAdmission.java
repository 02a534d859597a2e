package com.obrolio.stellarascent.world.huge;

import java.util.function.Predicate;

/**
 * Picks the next waiting request: the first collision-limited one if that
 * lane has room, otherwise the first full one if its lane has room. Each lane
 * admits at most two users.
 */
final class SourceLaneAdmission {
    /**
     * A collision-limited request is returned on sight if its lane has room, even when a full
     * request waits ahead of it; the first admissible full request is kept as the fallback.
     */
    static <T> T next(Iterable<T> waiting, Predicate<T> collisionLimited,
                      int collisionUsers, int fullUsers) {
        T fullBehindBlockedCollision = null;
        for (T request : waiting) {
            if (collisionLimited.test(request)) {
                if (collisionUsers < 2) return request;
            } else if (fullUsers < 2 && fullBehindBlockedCollision == null) {
                fullBehindBlockedCollision = request;
            }
        }
        return fullBehindBlockedCollision;
    }

    private SourceLaneAdmission() {}
}
