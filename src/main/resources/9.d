The asteroid belt. Large cruisers escort the convoys here. Missiles and tesla towers work well against them.
