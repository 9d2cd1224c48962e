//A sound: its type and file path, or a tone's note and duration
class Label
{

    public int type;
    public int note;
    public int duration;
    public String path;

    public Label(int type, String path)
    {
		this.path = path;
        this.type = type;
		duration = 0;
        this.note = 0;
    }

}
