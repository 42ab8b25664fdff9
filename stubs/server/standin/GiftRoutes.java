/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of gifts and room extras, and going live (jobs 34 to 50).
 */
package standin;

class GiftRoutes {

    static void register(StandInServer s) {
    }
}
