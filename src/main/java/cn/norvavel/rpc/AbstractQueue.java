/*
 * Empty abstract base for MessageQueue implementations; it adds no members.
 */
package cn.norvavel.rpc;

abstract class AbstractQueue implements MessageQueue {

}
