[playlist]
NumberOfEntries=1
File1=http://localhost:8089/audio/station/live.wav
Title1=Philosophy Radio
Length1=-1
Version=2
