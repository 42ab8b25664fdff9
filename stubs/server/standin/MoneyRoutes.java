/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of money, the shop and the dolls (jobs 64 to 77).
 */
package standin;

class MoneyRoutes {

    static void register(StandInServer s) {
    }
}
