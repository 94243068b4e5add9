/*
 * Keeps an array-backed queue of PendingRequest entries between head, the next entry to consume,
 * and tail, the next free slot, with count holding the number of live entries. write appends a
 * SequencedPacket or ChannelEvent at the tail, add inserts an entry after the leading run of done
 * entries, and peek and remove consume from the head. Consumed slots stay in the array until reset
 * copies the live entries to the front.
 */
package com.pelvaro.client.module.winstation;

// Referenced classes of package com.pelvaro.client.module.wd:
//            PendingRequest, SequencedPacket, ChannelEvent
public class ChannelBuffer
{

    public ChannelBuffer()
    {
        queue = new PendingRequest[INITIAL_CAPACITY];
        count = 0;
        head = 0;
        tail = 0;
    }

    public synchronized void write(int sequence, byte bytes[], int offset, int length)
    {
        SequencedPacket packet = new SequencedPacket(sequence, bytes, offset, length);
        count++;
        // Growth is checked against head + count, not count alone, because slots before head are
        // only reclaimed by reset; e.g. with the initial 5 slots and head 0, the sixth write gives
        // 0 + 6 > 5 and the array grows to 10.
        if(head + count > queue.length)
            queue = grow(queue, GROW_STEP);
        queue[tail] = packet;
        tail++;
    }

    public synchronized void add(PendingRequest pendingrequest)
    {
        if(!pendingrequest.done)
            pendingrequest.done = true;
        int end = head + count;
        int pos;
        // insert after the leading entries that are already done
        for(pos = head; pos < end && queue[pos].done; pos++);
        count++;
        if(head + count > queue.length)
            queue = grow(queue, GROW_STEP);
        // Moves the end - pos entries from pos up by one to open a slot; e.g. head 0 with entries
        // done, done, not done gives pos 2, so the new entry lands at index 2.
        System.arraycopy(queue, pos, queue, pos + 1, end - pos);
        queue[pos] = pendingrequest;
        tail++;
    }

    public synchronized void write(int channel, int bytesTaken)
    {
        ChannelEvent channelevent = new ChannelEvent(channel, bytesTaken);
        count++;
        if(head + count > queue.length)
            queue = grow(queue, GROW_STEP);
        queue[tail] = channelevent;
        tail++;
    }

    private PendingRequest[] grow(PendingRequest requests[], int extra)
    {
        int length = requests.length;
        PendingRequest grown[] = new PendingRequest[length + extra];
        System.arraycopy(requests, 0, grown, 0, length);
        return grown;
    }

    public synchronized PendingRequest peek()
    {
        if(count <= 0)
            return null;
        else
            return queue[head];
    }

    public synchronized void remove()
    {
        if(count < 0)
            throw new IllegalStateException("Count shouldn't be negative");
        if(count == 0)
            return;
        if(head < tail)
            head++;
        count--;
    }

    public synchronized void reset()
    {
        if(head == 0)
            return;
        if(count > 0)
        {
            // Leaves five spare slots after the live entries; with count 0 the old array is kept
            // and only head and tail go back to 0.
            PendingRequest compacted[] = new PendingRequest[count + 5];
            System.arraycopy(queue, head, compacted, 0, count);
            queue = compacted;
        }
        head = 0;
        tail = count;
    }

    public synchronized boolean isEmpty()
    {
        // tail - head must equal count; a mismatch throws instead of reporting emptiness.
        if(tail - head != count)
            throw new IllegalStateException((new StringBuffer()).append("Head/Tail and Count status mismatch:\nhead=").append(head).append(", tail=").append(tail).append(", count=").append(count).toString());
        return count == 0;
    }

    private static final int INITIAL_CAPACITY = 5;
    private static final int GROW_STEP = 5;
    private PendingRequest queue[];
    private volatile int count;
    private volatile int head;
    private volatile int tail;
}
