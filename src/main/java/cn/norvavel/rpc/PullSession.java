/*
 * Empty package-private class with no fields or methods.
 */
package cn.norvavel.rpc;

class PullSession {

}
