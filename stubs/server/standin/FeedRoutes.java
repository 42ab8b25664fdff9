/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of the feed, ranks, users and web pages (jobs 78 to 83, 87 to 92, 94 to 96).
 */
package standin;

class FeedRoutes {

    static void register(StandInServer s) {
    }
}
