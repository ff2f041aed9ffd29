package com.telnemex.protocol.dto;

/**
 * Carries a machine fingerprint as an algorithm version number, a platform string and seven String
 * fields, each named as a hash of a hardware or machine attribute. The class computes none of
 * these values and checks none, so their format depends entirely on the code that fills them.
 * Every field is independent, null (or 0 for algoVersion) until set.
 */
public class FingerprintV2 {

    /**
     * Records which fingerprint scheme produced the values below; it is 0 unless set.
     */
    private int algoVersion;
    private String platform;
    /**
     * Each hash field may be set or left null on its own; nothing here requires any of them to be
     * present.
     */
    private String smbiosUuidHash;
    private String machineGuidHash;
    private String boardSerialHash;
    private String biosSerialHash;
    private String diskSerialHash;
    private String cpuBrandHash;
    private String machineSeedHash;

    public int getAlgoVersion() {
        return algoVersion;
    }

    public void setAlgoVersion(int algoVersion) {
        this.algoVersion = algoVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getSmbiosUuidHash() {
        return smbiosUuidHash;
    }

    public void setSmbiosUuidHash(String smbiosUuidHash) {
        this.smbiosUuidHash = smbiosUuidHash;
    }

    public String getMachineGuidHash() {
        return machineGuidHash;
    }

    public void setMachineGuidHash(String machineGuidHash) {
        this.machineGuidHash = machineGuidHash;
    }

    public String getBoardSerialHash() {
        return boardSerialHash;
    }

    public void setBoardSerialHash(String boardSerialHash) {
        this.boardSerialHash = boardSerialHash;
    }

    public String getBiosSerialHash() {
        return biosSerialHash;
    }

    public void setBiosSerialHash(String biosSerialHash) {
        this.biosSerialHash = biosSerialHash;
    }

    public String getDiskSerialHash() {
        return diskSerialHash;
    }

    public void setDiskSerialHash(String diskSerialHash) {
        this.diskSerialHash = diskSerialHash;
    }

    public String getCpuBrandHash() {
        return cpuBrandHash;
    }

    public void setCpuBrandHash(String cpuBrandHash) {
        this.cpuBrandHash = cpuBrandHash;
    }

    public String getMachineSeedHash() {
        return machineSeedHash;
    }

    public void setMachineSeedHash(String machineSeedHash) {
        this.machineSeedHash = machineSeedHash;
    }
}
