/**
 * Looks up equipment by one-based index: getItem(1) returns items[0]. Zero, negative indices and
 * empty slots give null, and an empty slot also prints a console message.
 */
public final class  EquipmentHolder {

    public ItemInfo[] items;

    public final ItemInfo getItem(int i)
    {
        if(i > 0)
        {
            if(items[i - 1] != null)
                return items[i - 1];
            else
                System.out.println("没有这个装备！");
            return null;
        }else
            return null;
    }
}
