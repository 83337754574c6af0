package seldalia.xprocessmobileservico.model;

//Model referente a uma Localizacao do dispositivo
public class Localizacao {
    /**
     * A new object holds zeros and gpsAtivo false, which the callers read as "no fix".
     */
    private double latitude = 0;
    private double longitude = 0;
    private float precisao = 0f;
    private String data = "";
    private String provider = "";
    /**
     * A fix reported at exactly 0,0 looks the same as the defaults, so this flag is what tells a
     * set location apart from a new object.
     */
    private boolean gpsAtivo = false;

    //GET and SET

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getPrecisao() {
        return precisao;
    }

    public void setPrecisao(float precisao) {
        this.precisao = precisao;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public boolean isGpsAtivo() {
        return gpsAtivo;
    }

    public void setGpsAtivo(boolean gpsAtivo) {
        this.gpsAtivo = gpsAtivo;
    }
}
