/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of the personal centre (jobs 51 to 63).
 */
package standin;

class PersonalRoutes {

    static void register(StandInServer s) {
    }
}
