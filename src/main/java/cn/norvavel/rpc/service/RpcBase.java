/*
 * Declares an empty marker interface in the service package with no members.
 */
package cn.norvavel.rpc.service;

public interface RpcBase {

}
